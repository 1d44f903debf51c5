/*
 * Extends LocInfo with a column number, kept only here and returned by getCol, while file, line,
 * spec flag and info go to the parent constructor.
 */
package ru.lanbetor.svace.svresapi.impl.v2;

import ru.lanbetor.svace.svresapi.LocInfo;

public class LocInfo2 extends LocInfo
{
    private static final long serialVersionUID = 7507561263581423308L;

    private final int col;

    public LocInfo2(String file, int line, int col, boolean isSpec, String info) {
        super(file, line, isSpec, info);
        this.col = col;
    }

    @Override
    public int getCol() { return col; }
}
