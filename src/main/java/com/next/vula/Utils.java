/*
 * Static helpers for feed and site lists, date formatting, version checks, university lookups over
 * Constants.ALL_Universities, and URL handling. No state is kept. Most helpers build new lists,
 * but sortGeneralFeedItems sorts its argument in place.
 */
package com.next.vula;

import com.next.vula.templates.GeneralFeedSortable;
import com.next.vula.templates.Site;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.validator.UrlValidator;

public class Utils {

    public static ArrayList<GeneralFeedSortable> sortGeneralFeedItems(ArrayList<GeneralFeedSortable> items) {
        // The comparator swaps the two items, which sorts newest first: an item with epoch 2000
        // comes before one with 1000. The passed list itself is reordered and then returned.
        Collections.sort(items, new Comparator<GeneralFeedSortable>() {
            public int compare(GeneralFeedSortable item1, GeneralFeedSortable item2) {
                Date date1 = new Date(item2.getItemEpoch());
                Date date2 = new Date(item1.getItemEpoch());
                return date1.compareTo(date2);
            }
        });
        return items;
    }

    /**
     * Merges through a HashSet, so duplicates by equals and hashCode collapse and the original
     * order is lost; a null list counts as empty. For example, [a, b] and [b, c] give a, b and c
     * in some order.
     */
    public static <T> ArrayList<T> safeAddToArrayList(ArrayList<T> origList, ArrayList<T> newList) {
        Set<T> set;
        if(origList == null) {
            set = new HashSet<>();
        }
        else {
            set = new HashSet<>(origList);
        }
        if(newList != null) {
            set.addAll(newList);
        }
        return new ArrayList<>(set);
    }

    public static Site getSiteWithID(ArrayList<Site> siteList, String id){
        if(siteList != null && id != null) {
            for (Site site : siteList) {
                // Returns the first match. Each site's id must be non-null, because equals is
                // called on it.
                if (site.getId().equals(id)) {
                    return site;
                }
            }
        }
        return null;
    }

    public static ArrayList<String> getIDsOfSites(ArrayList<Site> siteList){
        ArrayList<String> list = new ArrayList<>();
        // Unlike getSiteWithID, this requires a non-null siteList.
        for(Site site:siteList){
            list.add(site.getId());
        }
        return list;
    }

    public static String epochToString(String pattern, Long epoch) {
        // epoch must be non-null, since it is unboxed as milliseconds since 1970 UTC; it is
        // formatted in the default time zone.
        final Date dateTime = new Date(epoch);
        SimpleDateFormat formatter = new SimpleDateFormat(pattern);
        return formatter.format(dateTime);
    }

    public static Boolean isDeprecated(Integer version) {
        if(version == null) {
            return true;
        }
        // A null version, or one at or below the constant, counts as deprecated. If the constant
        // were 5, version 5 would be deprecated and 6 would not.
        return version > Constants.VERSION_IS_LOWER_THAN_FOR_DEPRECATION ? false : true;
    }

    public static University getUniversityWithName(String name){
        for(University university : Constants.ALL_Universities){
            // The match is exact and case-sensitive; null is returned when nothing matches.
            if(university.getUniversityName().equals(name)){
                return university;
            }
        }
        return null;
    }

    public static ArrayList<String> getInstitutionNames(){
        ArrayList<String> list = new ArrayList<>();
        for(University university : Constants.ALL_Universities){
            list.add(university.getUniversityName());
        }
        // Uses String natural order, so upper-case names sort before lower-case ones.
        Collections.sort(list);
        return list;
    }

    public static boolean isURL(String url){
        String[] schemes = {"http","https"};
        // Only http and https URLs pass.
        return new UrlValidator(schemes).isValid(url);
    }

    public static String getFileNameFromURL(String url) {
        String fileName = null;
        try {
            fileName = url.substring(url.lastIndexOf("/") + 1).replaceAll("%20", " ");
        } catch (Exception e) {
            //String name cant be extracted
        }
        return fileName == null ? "UnknownName" : fileName;
    }
}
