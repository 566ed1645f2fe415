/*
 * Serializable holder for category items: setCategories keeps the given list itself, and
 * getCategories copies its current contents into a new array.
 */
package csc8711.nosql;

import java.io.Serializable;
import java.util.ArrayList;

public class CategoryBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();

    public void setCategories(ArrayList<CategoryItem> myCategories) {
        this.categories = myCategories;
    }

    public CategoryItem[] getCategories() {
        return categories.toArray(new CategoryItem[categories.size()]);
    }
}
