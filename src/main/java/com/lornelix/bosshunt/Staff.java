/*
 * Holds fixed credit tables for contributors, designers and musicians, each row a name at index 0
 * and a link at index 1, plus one representative link. Callers read a count first and then fetch
 * names and links by position, which must lie from 0 to count minus 1; any other position throws
 * ArrayIndexOutOfBoundsException. The name and link getters of one group read the same row, so a
 * name and link at the same position belong together.
 */
package com.lornelix.bosshunt;

public class Staff {

    /**
     * Rows are returned by position in this order, so reordering them changes what each position
     * gives.
     */
    private final String[][] contributorsData = {
            { "Contributor One", "http://contributor-one.example/" },
            { "Contributor Two", "http://contributor-two.example/" },
            { "Contributor Three", "http://contributor-three.example/" },
            { "Contributor Four", "https://contributor-four.example/" }};

    private final String[][] designerData = {
            { "Designer One", "http://designer-one.example/" },
            { "Designer Two", "http://designer-two.example/" },
            { "Designer Three", "http://designer-three.example/" },
            { "A Livingston Technologies Production", "http://cooltext.com/" }};

    /**
     * Holds a single row, so getMusiciansCount returns 1 and only position 0 is valid.
     */
    private final String[][] musicianData = {
            { "Musician One", "http://musician-one.example/" }};

    private final String REPRESENTATIVE_URL = "https://representative.example/posts";

    public int getContributorsCount() {
        return contributorsData.length;
    }

    public int getDesignersCount() {
        return designerData.length;
    }

    public int getMusiciansCount() {
        return musicianData.length;
    }

    public String getContributorName(int position) {
        return contributorsData[position][0];
    }

    public String getContributorUrl(int position) {
        return contributorsData[position][1];
    }

    public String getDesignerName(int position) {
        return designerData[position][0];
    }

    public String getDesignerUrl(int position) {
        return designerData[position][1];
    }

    public String getMusicianName(int position) {
        return musicianData[position][0];
    }

    public String getMusicianUrl(int position) {
        return musicianData[position][1];
    }

    public String getRepresentativeUrl() {
        return REPRESENTATIVE_URL;
    }

}
