/*
 * Builds the same share event as ShareItemEvent, with the same Target and Template rules, under a
 * different fixed event name.
 */
package com.sydazo.utils.event;

/**
 * Class for creating an event for tracking and telling that image is shared
 */
public class UMAShareItemEvent extends BaseEvent {

    private static final String SHARE_ITEM_EVENT_NAME = "ICF_Which_post_is_popular_in_our_user_group?";
    private static final String SHARE_ITEM_EVENT_PARAM_TARGET = "Target";
    private static final String SHARE_ITEM_EVENT_PARAM_TEMPLATE = "Template";

    public UMAShareItemEvent(String target, String template){
        this.setEventName(SHARE_ITEM_EVENT_NAME);
        // Null or empty arguments are skipped, so with both missing getParams stays null.
        if(target!=null&&!target.isEmpty()){
            this.addEventParam(SHARE_ITEM_EVENT_PARAM_TARGET, target);
        }
        if(template!=null&&!template.isEmpty()){
            this.addEventParam(SHARE_ITEM_EVENT_PARAM_TEMPLATE, template);
        }
    }

}
