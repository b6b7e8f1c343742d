/*
 * Fixed set of six editing tool kinds, from brush to sticker.
 */
package com.belvitro.reconpics.tools;

public enum ToolType {
    BRUSH,
    TEXT,
    ERASER,
    FILTER,
    EMOJI,
    STICKER
}
