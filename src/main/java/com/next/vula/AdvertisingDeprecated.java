/*
 * Builds an advert record from a comma-separated response of image URL, click URL and integer
 * dimension.
 */
package com.next.vula;

public class AdvertisingDeprecated {

    private String imgURL;
    private String clickURL;
    private Integer dimension;

    public String getImgURL() {
        return imgURL;
    }

    public String getClickURL() {
        return clickURL;
    }

    public Integer getDimension() {
        return dimension;
    }

    public AdvertisingDeprecated(final String response) {
         String [] array = response.split(",");
         this.imgURL = array[0];
         // The literal text NULL becomes a null click URL.
         this.clickURL = array[1].equals("NULL") ? null :  array[1];
         this.dimension = Integer.parseInt(array[2]);
    }
}
