/*
 * Holds an entry's id, title and details as strings; each has a setter, so anyone holding the
 * object can change it after construction.
 */
package tr.brirovex.istanbul.galliard.model;

public class PracticalSolutionsData {
    private String request_id;
    private String request_title;
    private String request_details;

    public PracticalSolutionsData(String request_id, String request_title, String request_details) {
        this.request_id=request_id;
        this.request_title = request_title;
        this.request_details = request_details;
    }

    public String getRequest_id() {
        return request_id;
    }

    /**
     * Each setter replaces one field; nothing ties id, title and details together, so updating one
     * leaves the others as they were.
     */
    public void setRequest_id(String request_id) {
        this.request_id = request_id;
    }

    public String getRequest_title() {
        return request_title;
    }

    public void setRequest_title(String request_title) {
        this.request_title = request_title;
    }

    public String getRequest_details() {
        return request_details;
    }

    public void setRequest_details(String request_details) {
        this.request_details = request_details;
    }
}
