package com.next.vula.templates;

/**
 * An item with whether the request for it succeeded; a failed request may still carry the last
 * good item.
 */
public class GeneralResponse<T> {
    private T item;
    /**
     * Check this before trusting item as fresh, because item alone does not show success.
     */
    private boolean requestResult;

    public GeneralResponse(T item, boolean requestResult) {
        this.item = item;
        this.requestResult = requestResult;
    }

    public T getItem() {
        return item;
    }

    public boolean getRequestResult() {
        return requestResult;
    }
}
