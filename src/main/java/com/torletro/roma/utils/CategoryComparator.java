package com.torletro.roma.utils;

import com.torletro.roma.entity.Template;

import java.util.Comparator;

public class CategoryComparator implements Comparator<Template> {


    @Override
    public int compare(Template lhs, Template rhs) {
        // Only categories shorter than two characters are compared as numbers; any other pair
        // counts as equal.
        if(lhs.getCategory().length() < 2 && rhs.getCategory().length() < 2){
            return Integer.valueOf(lhs.getCategory()).compareTo(Integer.valueOf(rhs.getCategory()));
        }
        return 0;
    }


}
