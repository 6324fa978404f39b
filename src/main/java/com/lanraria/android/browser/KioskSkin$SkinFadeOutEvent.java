/*
 * Plain event that KioskSkin.fadeOut posts, keeping a reference to the skin that raised it.
 */
package com.lanraria.android.browser;

import java.util.EventObject;

public class KioskSkin$SkinFadeOutEvent extends EventObject
{
    final KioskSkin skin;

    protected KioskSkin$SkinFadeOutEvent(KioskSkin source, Object obj)
    {
        super(obj);
        skin = source;
    }
}
