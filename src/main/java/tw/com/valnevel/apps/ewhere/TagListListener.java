/*
 * Declares six callbacks for a tag list to report selection changes, counts, a selected tag and
 * view updates.
 */
package tw.com.valnevel.apps.ewhere;

public abstract interface TagListListener {
    public abstract void addSelectItem(String data);

    public abstract void removeSelectItem(String id);

    public abstract void setBarCount(int count);

    public abstract void setListViewArrow();

    public abstract void selectTag(String id);

    public abstract void setViewTitle();
}
