package com.pelrelio.widget.checkBox.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The options of a CheckGroup: their texts, indexed from 0 in the order added, and which are
 * checked. In single mode a tap on the group leaves only the tapped option checked; check and
 * uncheck set exactly what they are told in either mode.
 */
public class CheckGroup2 {
    private final boolean single;
    private final List<CharSequence> texts = new ArrayList<>();
    private final Set<Integer> checked = new TreeSet<>();

    public CheckGroup2() {
        this(false);
    }

    public CheckGroup2(boolean single) {
        this.single = single;
    }

    public void addTexts(CharSequence... texts) {
        this.texts.addAll(Arrays.asList(texts));
    }

    public void addTexts(Collection<? extends CharSequence> texts) {
        this.texts.addAll(texts);
    }

    public void check(Integer... indexes) {
        checked.addAll(Arrays.asList(indexes));
    }

    public void uncheck(int index) {
        checked.remove(index);
    }

    public boolean isSingle() {
        return single;
    }

    public boolean isChecked(int index) {
        return checked.contains(index);
    }

    public int size() {
        return texts.size();
    }

    public CharSequence getText(int index) {
        return texts.get(index);
    }
}
