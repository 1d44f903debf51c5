/*
 * Prints every print(String) and println(String) call in one fixed colour; other overloads, such
 * as print(int), pass through uncoloured.
 */
package ru.lanbetor.svace.log;

import java.io.OutputStream;

public class ColoredStream extends ColorStream
{
  private final ConsoleColor color;
  
  public ColoredStream( ConsoleColor color, OutputStream out )
  {
    super( out );
    this.color = color;
  }

  @Override
  public void print( String text )
  {
    super.print( color, text );
  }
  
  @Override
  public void println( String text )
  {
    super.println( color, text );
  }
}
