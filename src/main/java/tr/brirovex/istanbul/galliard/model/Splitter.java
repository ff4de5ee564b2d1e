/*
 * Breaks delimited strings into lists using the bracketed markers [###], [##], [#], [--], [-] and
 * [/-/], one or two levels at a time. Each method calls String.split with the marker escaped as a
 * regex. Methods passing limit -1 keep trailing empty parts, while those with no limit drop them.
 * Two-level methods split on the outer marker, then split every piece on the inner one;
 * FeedBackData passes splitLine's rows to DataBinder. A null input throws NullPointerException,
 * and an empty one yields a single empty piece.
 */
package tr.brirovex.istanbul.galliard.model;

import java.util.ArrayList;
import java.util.List;

public class Splitter {


    /**
     * Outer marker [##], inner [#], both with limit -1; "a[#]b[##]c" gives [[a, b], [c]].
     */
    public static ArrayList<ArrayList<String>> split(String data) {
        ArrayList<ArrayList<String>> groups = new ArrayList<ArrayList<String>>();
        String tempData[] = data.split("\\[##]", -1);
        for (int i = 0; i < tempData.length; i++) {
            String model[] = tempData[i].split("\\[#]", -1);
            ArrayList<String> fields = new ArrayList<String>();
            for (int j = 0; j < model.length; j++) {
                fields.add(model[j]);
            }
            groups.add(fields);
        }

        return groups;
    }

    /**
     * Same shape one level up, keeping trailing empties: "A[##]B[###]" yields [[A, B], [""]].
     */
    public static ArrayList<ArrayList<String>> splitOuter(String data) {
        ArrayList<ArrayList<String>> modelList = new ArrayList<ArrayList<String>>();
        String tempData[] = data.split("\\[###]", -1);
        for (int i = 0; i < tempData.length; i++) {
            String model[] = tempData[i].split("\\[##]", -1);
            ArrayList<String> fields = new ArrayList<String>();
            for (int j = 0; j < model.length; j++) {
                fields.add(model[j]);
            }
            modelList.add(fields);
        }
        return modelList;
    }

    /**
     * Divide a string to substrings with [#], then each substring with [-]
     *
     * @param data input string
     * @return list of divided  substrings.
     */
    public static ArrayList<ArrayList<String>> splitLine(String data) {
        ArrayList<ArrayList<String>> modelList = new ArrayList<ArrayList<String>>();
        // Limit -1 keeps empty rows: "1[-]A[#]" gives [[1, A], [""]], the last row having a single
        // field.
        String tempData[] = data.split("\\[#]", -1);
        for (int i = 0; i < tempData.length; i++) {
            String model[] = tempData[i].split("\\[-]", -1);
            ArrayList<String> listModel = new ArrayList<String>();
            for (int j = 0; j < model.length; j++) {
                listModel.add(model[j]);
            }
            modelList.add(listModel);
        }
        return modelList;
    }

    /**
     * Like splitLine, but rows are separated by [--] instead of [#]; unlike splitProductObjects,
     * which uses the same markers, it keeps trailing empties.
     */
    public static ArrayList<ArrayList<String>> splitLineNew(String data) {
        ArrayList<ArrayList<String>> modelList = new ArrayList<ArrayList<String>>();
        String tempData[] = data.split("\\[--]", -1);
        for (int i = 0; i < tempData.length; i++) {
            String model[] = tempData[i].split("\\[-]", -1);
            ArrayList<String> listModel = new ArrayList<String>();
            for (int j = 0; j < model.length; j++) {
                listModel.add(model[j]);
            }
            modelList.add(listModel);
        }
        return modelList;
    }

    /**
     * One level only: pieces between [###] markers are returned whole, with inner markers left
     * inside them.
     */
    public static ArrayList<String> splitOuterObject(String data) {
        ArrayList<String> modelList = new ArrayList<String>();
        String tempData[] = data.split("\\[###]", -1);
        for (int i = 0; i < tempData.length; i++) {
            modelList.add(tempData[i]);

        }
        return modelList;

    }

    /**
     * Divide a string to substrings with [-]
     *
     * @param data input string
     * @return list of divided  substrings.
     */
    public static ArrayList<String> splitLineObject(String data) {
        ArrayList<String> modelList = new ArrayList<String>();
        // Limit -1 keeps empties, so "a[-][-]b" gives [a, "", b] and "a[-]" gives [a, ""].
        String tempData[] = data.split("\\[-]", -1);
        for (int i = 0; i < tempData.length; i++) {
            modelList.add(tempData[i]);
        }
        return modelList;
    }

    /**
     * Returns one header per [###] group; later groups with only one field are skipped, so
     * "H[###]x[##]T1[###]y" gives [H, T1].
     */
    public static List<String> splitHeaders(String data) {
        ArrayList<ArrayList<String>> groups = new ArrayList<ArrayList<String>>();
        // There is no limit here, so trailing empty strings are dropped, unlike splitOuter.
        // "A[##]B[###]" yields a single group.
        String tempData[] = data.split("\\[###]");
        ArrayList<String> modelList = new ArrayList<String>();
        for (int i = 0; i < tempData.length; i++) {
            // The inner split also has no limit, so "x[##]" loses its empty last field, leaving
            // one field and dropping that group from the result.
            String model[] = tempData[i].split("\\[##]");
            ArrayList<String> fields = new ArrayList<String>();
            for (int j = 0; j < model.length; j++) {
                fields.add(model[j]);
            }
            groups.add(fields);
        }

        // first group contributes its first element, the others their second
        for (int j = 0; j < groups.size(); j++) {
            if (j == 0) {
                modelList.add(groups.get(j).get(0));
            } else {
                if (groups.get(j).size() > 1) {
                    modelList.add(groups.get(j).get(1));
                }
            }
        }

        return modelList;
    }

    /**
     * Gives the same result as splitOuterObject. Both keep trailing empty parts.
     */
    public static List<String> splitThree(String data) {
        String tempData[] = data.split("\\[###]", -1);
        ArrayList<String> tempArray = new ArrayList<String>();

        for (int i = 0; i < tempData.length; i++) {
            tempArray.add(tempData[i]);
        }

        return tempArray;
    }

    /**
     * Returns the first [##] field of each group after the first, so "head[###]p1[##]x[###]p2"
     * gives [p1, p2]; input with no [###] gives an empty list, and a trailing [###] adds no empty
     * entry.
     */
    public static List<String> splitProducts(String data) {
        ArrayList<ArrayList<String>> groups = new ArrayList<ArrayList<String>>();
        String tempData[] = data.split("\\[###]");
        ArrayList<String> modelList = new ArrayList<String>();

        for (int i = 0; i < tempData.length; i++) {

            String model[] = tempData[i].split("\\[##]");
            ArrayList<String> fields = new ArrayList<String>();
            for (int j = 0; j < model.length; j++) {
                fields.add(model[j]);
            }
            groups.add(fields);
        }

        // the first group is skipped
        for (int i = 1; i < groups.size(); i++) {
            modelList.add(groups.get(i).get(0));
        }
        return modelList;

    }

    /**
     * Markers of splitLineNew but no limit, so trailing empty rows and fields are dropped:
     * "a[-]b[-][--]" gives [[a, b]].
     */
    public static ArrayList<ArrayList<String>> splitProductObjects(String data) {
        ArrayList<ArrayList<String>> modelList = new ArrayList<ArrayList<String>>();
        String tempData[] = data.split("\\[--]");
        for (int i = 0; i < tempData.length; i++) {
            String model[] = tempData[i].split("\\[-]");
            ArrayList<String> listModel = new ArrayList<String>();
            for (int j = 0; j < model.length; j++) {
                listModel.add(model[j]);
            }
            modelList.add(listModel);
        }
        return modelList;
    }

    /**
     * Single level on [#] with trailing empties kept; these are the rows splitLine would produce,
     * not split further on [-].
     */
    public static ArrayList<String> splitObject(String data) {
        ArrayList<String> modelList = new ArrayList<String>();
        String tempData[] = data.split("\\[#]", -1);
        for (int i = 0; i < tempData.length; i++) {
            modelList.add(tempData[i]);
        }

        return modelList;
    }

    /**
     * Single level on [/-/]; outside a character class '/' and '-' are literal, so only '[' is
     * escaped.
     */
    public static ArrayList<String> splitImageObject(String data) {
        ArrayList<String> modelList = new ArrayList<String>();
        String tempData[] = data.split("\\[/-/]", -1);
        for (int i = 0; i < tempData.length; i++) {
            modelList.add(tempData[i]);
        }

        return modelList;
    }
}
