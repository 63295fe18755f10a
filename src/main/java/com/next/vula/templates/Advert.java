/*
 * Serializable advert record with getters for every field; only the image disk location can be set
 * after construction.
 */
package com.next.vula.templates;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
public class Advert implements Serializable {
    private int id;
    private String urlOfAd;
    private String clickURL;
    @Setter
    private String imageDiskLocation;
}
