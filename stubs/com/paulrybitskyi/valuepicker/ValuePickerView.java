// Stand-in for the value picker library (com.paulrybitskyi.valuepicker), which no registry this
// build reaches serves: a wheel of item titles (over the platform NumberPicker) that reports the
// item scrolled to, or set in code, to its listener. Only the members the app calls.
package com.paulrybitskyi.valuepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.paulrybitskyi.valuepicker.model.Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValuePickerView extends NumberPicker {
    public interface OnItemSelectedListener {
        void onItemSelected(Item item);
    }

    private List<? extends Item> items = Collections.emptyList();
    private OnItemSelectedListener onItemSelectedListener;

    public ValuePickerView(Context context) {
        this(context, null);
    }

    public ValuePickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWrapSelectorWheel(false);
        setOnValueChangedListener((picker, oldValue, newValue) -> notifySelected());
    }

    public List<? extends Item> getItems() {
        return items;
    }

    public void setItems(List<? extends Item> items) {
        this.items = new ArrayList<>(items);
        String[] titles = new String[this.items.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = this.items.get(i).getTitle();
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(Math.max(0, titles.length - 1));
        if (titles.length > 0) {
            setDisplayedValues(titles);
        }
    }

    /** The item shown in the middle, or null when there are no items. */
    public Item getSelectedItem() {
        int index = getValue();
        return index >= 0 && index < items.size() ? items.get(index) : null;
    }

    /** Scrolls to item (one of the items) and tells the listener. */
    public void setSelectedItem(Item item) {
        int index = items.indexOf(item);
        if (index >= 0) {
            setValue(index);
            notifySelected();
        }
    }

    public OnItemSelectedListener getOnItemSelectedListener() {
        return onItemSelectedListener;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    private void notifySelected() {
        Item item = getSelectedItem();
        if (onItemSelectedListener != null && item != null) {
            onItemSelectedListener.onItemSelected(item);
        }
    }
}
