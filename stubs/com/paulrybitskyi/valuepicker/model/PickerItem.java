// Stand-in for the value picker library (com.paulrybitskyi.valuepicker), which no registry this
// build reaches serves: the plain item, an id with its title.
package com.paulrybitskyi.valuepicker.model;

public class PickerItem implements Item {
    private final int id;
    private final String title;

    public PickerItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return title;
    }
}
