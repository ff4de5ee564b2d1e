/*
 * Packs up to three entries, the f_, s_ and t_ groups, each with id, name, city and image, into
 * one serializable object. The four getters take a position and return the field of the matching
 * group: 1 selects f_, 2 selects s_, and any other value selects t_.
 */
package tr.brirovex.istanbul.galliard.model;

import java.io.Serializable;

public class PickFromListItem implements Serializable {

    private String f_id;
    private String f_name;
    private String f_city;
    private String f_image;
    private String s_id;
    private String s_name;
    private String s_city;
    private String s_image;
    private String t_id;
    private String t_name;
    private String t_city;
    private String t_image;

    /**
     * Arguments come grouped by entry: four f_ values, then four s_, then four t_.
     */
    public PickFromListItem(String f_id, String f_name, String f_city,
                            String f_image, String s_id, String s_name, String s_city,
                            String s_image, String t_id, String t_name, String t_city,
                            String t_image) {
        super();
        this.f_id = f_id;
        this.f_name = f_name;
        this.f_city = f_city;
        this.f_image = f_image;
        this.s_id = s_id;
        this.s_name = s_name;
        this.s_city = s_city;
        this.s_image = s_image;
        this.t_id = t_id;
        this.t_name = t_name;
        this.t_city = t_city;
        this.t_image = t_image;
    }

    /**
     * Any value but 1 or 2, including 0, 3 or a negative number, falls to the t_ group; getId(0)
     * returns t_id rather than failing.
     */
    public String getId(int value) {
        String returnData;
        if (value == 1) {
            returnData = this.f_id;
        } else if (value == 2) {
            returnData = this.s_id;
        } else {
            returnData = this.t_id;
        }
        return returnData;
    }

    /**
     * Same position rule as getId, so getName(k), getCity(k) and getImage(k) read the same group
     * as getId(k).
     */
    public String getName(int value) {
        String returnData;
        if (value == 1) {
            returnData = this.f_name;
        } else if (value == 2) {
            returnData = this.s_name;
        } else {
            returnData = this.t_name;
        }
        return returnData;
    }

    public String getCity(int value) {
        String returnData;
        if (value == 1) {
            returnData = this.f_city;
        } else if (value == 2) {
            returnData = this.s_city;
        } else {
            returnData = this.t_city;
        }
        return returnData;
    }

    public String getImage(int value) {
        String returnData;
        if (value == 1) {
            returnData = this.f_image;
        } else if (value == 2) {
            returnData = this.s_image;
        } else {
            returnData = this.t_image;
        }
        return returnData;
    }
}
