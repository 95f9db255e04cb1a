/*
 * Holds one friend entry as plain fields with getters and setters; getImageUrl returns the same
 * value as getPictureUrl.
 */
package unnamed;

/**
 * A Facebook friend as listed by the graph requests: id, name and picture url.
 */
public class Friend {
    public String id;
    public String name;
    public String pictureUrl;
    /**
     * Only stored and returned here; setActive is the only setter.
     */
    public boolean active;

    public Friend() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public void setPictureUrl(String pictureUrl) {
        this.pictureUrl = pictureUrl;
    }

    public String getImageUrl() {
        return pictureUrl;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
