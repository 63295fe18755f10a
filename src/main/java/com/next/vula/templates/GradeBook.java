package com.next.vula.templates;

import java.io.Serializable;
import java.util.ArrayList;

import lombok.Getter;
import lombok.Setter;

//gets the gradebook items of a site

public class GradeBook implements Serializable {
    @Getter
    private ArrayList<GradeBookItem> assignments;

    @Getter
    public static class GradeBookItem implements Comparable<GradeBookItem>, Serializable {
        private String itemName;
        /**
         * A Float, so a grade may be null, unlike points.
         */
        private Float grade;
        private float points;
        //filled in from the item's own request
        @Setter
        private String comment;

        @Override
        public int compareTo(GradeBookItem item) {
            // The comparison is case-sensitive, so "Zoo" sorts before "art". A null name throws.
            return this.getItemName().compareTo(item.getItemName());
        }
    }
}
