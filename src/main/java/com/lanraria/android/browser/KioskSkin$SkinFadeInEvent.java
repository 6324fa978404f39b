/*
 * Plain event that KioskSkin.fadeIn posts, keeping a reference to the skin that raised it.
 */
package com.lanraria.android.browser;

import java.util.EventObject;

public class KioskSkin$SkinFadeInEvent extends EventObject
{
    final KioskSkin skin;

    protected KioskSkin$SkinFadeInEvent(KioskSkin source, Object obj)
    {
        super(obj);
        skin = source;
    }
}
