/*
 * A plain data holder with two public colour ints and no logic.
 */
package com.torletro.mumph2;

/**
 * The user's colors that a template hands to each of its layers before rendering.
 */
public class MumphTemplateUserData {
    public int m_backColor;
    public int m_textColor;
}
