/*
 * Wraps an output stream in a PrintStream that can emit console colour codes from ConsoleColor
 * around text.
 */
package ru.lanbetor.svace.log;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Поток вывода с поддержкой цветного текста.
 */
public class ColorStream extends PrintStream
{
  public ColorStream( OutputStream out )
  {
    super( out );
  }
  
  public void setColor( ConsoleColor color ) {
    super.print( color.getTextCode() );
  }
  public void setBgColor( ConsoleColor color ) {
    super.print( color.getBgTextCode() );
  }
  public void resetColor( ) {
    super.print( ConsoleColor.getResetTextCode() );
  }
  
  /**
   * Writes the colour code, then the text, then the reset code, so later output returns to the
   * default colour.
   */
  public void print( ConsoleColor color, String text ) {
    setColor( color );
    super.print( text );
    resetColor();
  }
  /**
   * The reset code follows the line separator, so its bytes land at the start of the next line.
   */
  public void println( ConsoleColor color, String text ) {
    setColor( color );
    super.println( text );
    resetColor();
  }
}
