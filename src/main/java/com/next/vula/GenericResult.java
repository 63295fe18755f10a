/*
 * Carries one of several result kinds, each set by its own constructor: trade store items, a
 * general response of type T, a list of panes, or a site content response. Each constructor sets
 * only its own field and leaves the others null, while the setters can fill any field afterwards.
 */
package com.next.vula;

import android.widget.RelativeLayout;

import com.next.vula.templates.GeneralResponse;
import com.next.vula.templates.ToolAPI;

import java.util.ArrayList;

public class GenericResult<T> {

    SiteContentResponse siteContentResponse;

    public SiteContentResponse getSiteContentResponse() {
        return siteContentResponse;
    }

    public void setSiteContentResponse(SiteContentResponse siteContentResponse) {
        this.siteContentResponse = siteContentResponse;
    }

    public ArrayList<RelativeLayout> getPanes() {
        return panes;
    }

    public void setPanes(ArrayList<RelativeLayout> panes) {
        this.panes = panes;
    }

    /**
     * These panes are separate from the list held inside SiteContentResponse; the two are never
     * linked.
     */
    ArrayList<RelativeLayout> panes;

    public GeneralResponse<T> getGenericResponse() {
        return genericResponse;
    }

    public void setGenericResponse(GeneralResponse<T> genericResponse) {
        this.genericResponse = genericResponse;
    }

    public TradeStoreItems getTradeStoreItems() {
        return tradeStoreItems;
    }

    public void setTradeStoreItems(TradeStoreItems tradeStoreItems) {
        this.tradeStoreItems = tradeStoreItems;
    }

    GeneralResponse<T> genericResponse;
    TradeStoreItems tradeStoreItems;


    public GenericResult(TradeStoreItems tradeStoreItems) {
        this.tradeStoreItems = tradeStoreItems;
    }

    public GenericResult(GeneralResponse<T> genericResponse) {
        this.genericResponse = genericResponse;
    }

    public GenericResult(ArrayList<RelativeLayout> panes) {
        this.panes = panes;
    }

    public GenericResult(SiteContentResponse siteContentResponse) {
        this.siteContentResponse = siteContentResponse;
    }

    /**
     * Nested result holding a success flag, a list of panes and a tool.
     */
    public static class SiteContentResponse
    {
        private Boolean result;
        private ArrayList<RelativeLayout> panes;
        private ToolAPI tool;

        public Boolean getResult() {
            return result;
        }

        public void setResult(Boolean result) {
            this.result = result;
        }

        public ArrayList<RelativeLayout> getPanes() {
            return panes;
        }

        public void setPanes(ArrayList<RelativeLayout> panes) {
            this.panes = panes;
        }

        public ToolAPI getTool() {
            return tool;
        }

        public void setTool(ToolAPI tool) {
            this.tool = tool;
        }

        public SiteContentResponse(boolean result, ArrayList<RelativeLayout> panes, ToolAPI tool)
        {
            // The primitive flag is boxed, so getResult is never null for an object built here,
            // though setResult(null) can make it null.
            this.result = result;
            this.panes = panes;
            this.tool = tool;
        }

    }
}
