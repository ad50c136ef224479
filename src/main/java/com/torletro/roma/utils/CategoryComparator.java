package com.torletro.roma.utils;

import com.torletro.roma.entity.Template;

import java.util.Comparator;

public class CategoryComparator implements Comparator<Template> {


    @Override
    public int compare(Template lhs, Template rhs) {
        // Categories are compared as numbers, so "10" comes after "2".
        return Integer.valueOf(lhs.getCategory()).compareTo(Integer.valueOf(rhs.getCategory()));
    }


}
