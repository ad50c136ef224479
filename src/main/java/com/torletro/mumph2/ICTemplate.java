package com.torletro.mumph2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.torletro.roma.templateRenderer.ICLayer;

import java.util.ArrayList;
import java.util.Map;

public class ICTemplate {
    // Default text
    protected String m_defaultText;
    protected boolean m_allowsText;
    
    // Layers
    protected ArrayList<ICLayer> m_layers;
    protected String m_tname;
    
    protected int m_imgWidth,
                  m_imgHeight;

    protected boolean m_isPhoto,
                      m_isAnimated;
    
    // Template Info
    protected Map<String, Object> m_tInfo;
    protected int m_videoStyle;
    protected String m_basePath;
    
    protected float m_photoYCenter;
    
    protected String m_front_photo,
                     m_back_photo;
    
    protected Context m_Context;
    
    protected boolean m_videoRenderCancelled,
                      m_videoRenderInProgress;
    
    protected boolean m_renderCancelled;
    
    // Template-specific default and user-chosen colors
    public int m_DefaultBackColor,
    m_backColor,
    m_DefaultTextColor,
    m_textColor;
	
    /**
     * Only the "Color Border" and "Sparkle Frame" templates get default colors; for any other name
     * the four color fields stay 0.
     */
    public ICTemplate(String name, Map<String, Object> info, String basePath,
    		Context context) {
        // Initialize some variables
        m_videoStyle = 4;
        m_videoRenderInProgress = false;
        m_imgWidth = 0;
        m_renderCancelled = false;
        m_imgHeight = 0;
        
        // Retrieve the name and info of the template
        m_tname = name;
        m_tInfo = info;
        
        // The base path of the templates
        m_basePath = basePath;
        
        m_isAnimated = false;
        
        m_Context = context;

        // Default colors for templates that have user-editable colors
        if(name.equals("Color Border")) {
            m_DefaultBackColor = Color.argb(255, 134, 183, 215);
            m_backColor = m_DefaultBackColor;
        }

        // Sparkle Frame also has a user-editable text color, which starts as white.
        if(name.equals("Sparkle Frame")) {
            m_DefaultBackColor = Color.argb(255, 243, 85, 179);
            m_backColor = m_DefaultBackColor;
            m_DefaultTextColor = Color.WHITE;
            m_textColor = m_DefaultTextColor;
        }
    }

    /**
     * The base template keeps no layers of its own to draw and gives null; MumphTemplate renders
     * its layers.
     */
    public Bitmap renderTemplateAtSize(int width, int height, String userText) {
        return null;
    }
}
