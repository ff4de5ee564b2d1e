package tr.brirovex.istanbul.galliard.model;

/**
 * Immutable menu entry of raw strings. The names seque and bagde stay as spelled, because renaming
 * the getters breaks every caller.
 */
public class LeftMenuData {

    private String id;
    private String name;
    private String image;
    private String seque;
    private String bagde;

    public LeftMenuData(String id, String name, String image, String seque, String bagde) {
        super();
        this.id = id;
        this.name = name;
        this.image = image;
        this.seque = seque;
        this.bagde = bagde;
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

    public String getSeque() {
        return seque;
    }

    public String getBagde() {
        return bagde;
    }


}
