/*
 * Builds a share-tracking event with a fixed name and up to two parameters, Target and Template,
 * each added only when the given text is non-empty.
 */
package com.sydazo.utils.event;

/**
 * Class for creating an event for tracking that image is shared.
 */
public class ShareItemEvent extends BaseEvent {

    private static final String SHARE_ITEM_EVENT_NAME = "Which post is popular in our user group?";
    private static final String SHARE_ITEM_EVENT_PARAM_TARGET = "Target";
    private static final String SHARE_ITEM_EVENT_PARAM_TEMPLATE = "Template";

    public ShareItemEvent(String target, String template){
        this.setEventName(SHARE_ITEM_EVENT_NAME);
        // only add target if it is not null or empty
        if(target!=null&&!target.isEmpty()){
            this.addEventParam(SHARE_ITEM_EVENT_PARAM_TARGET, target);
        }

        // Template must be a value also
        if(template!=null&&!template.isEmpty()){
            // If both arguments are null or empty, no parameter is added and getParams returns
            // null.
            this.addEventParam(SHARE_ITEM_EVENT_PARAM_TEMPLATE, template);
        }
    }
}
