// Stand-in for the value picker library (com.paulrybitskyi.valuepicker), which no registry this
// build reaches serves: an item of the picker, an id and the title shown.
package com.paulrybitskyi.valuepicker.model;

public interface Item {
    int getId();

    String getTitle();
}
