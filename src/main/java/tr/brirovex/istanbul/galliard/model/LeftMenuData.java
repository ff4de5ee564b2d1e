package tr.brirovex.istanbul.galliard.model;

/**
 * Immutable menu entry of raw strings; segue is the class name of the screen that the entry opens.
 */
public class LeftMenuData {

    private String id;
    private String name;
    private String image;
    private String segue;
    private String badge;

    public LeftMenuData(String id, String name, String image, String segue, String badge) {
        super();
        this.id = id;
        this.name = name;
        this.image = image;
        this.segue = segue;
        this.badge = badge;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getSegue() {
        return segue;
    }

    public String getBadge() {
        return badge;
    }


}
