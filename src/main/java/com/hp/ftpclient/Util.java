package com.hp.ftpclient;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

class Util
{
  // reads 1 line of data from the in stream and returns the line
  // stripped of the trailing line terminator; at the end of the data
  // an empty remainder gives null
  //
  // NOTE: "\r" is dropped, so lines terminated only with "\r" are not split
  static String read_line_from_InputStream(InputStream in) throws IOException {
    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    String str = null;
    int c;
    int cr = '\r';
    int lf = '\n';

    try {
      while ((c = in.read()) != -1) {
        // CR is dropped wherever it appears, so "abc\r\n" gives "abc".
        if (c == cr) {
          continue;
        } else if (c == lf) {
          try {
            str = buf.toString("US-ASCII");
          } catch (UnsupportedEncodingException e) {
            str = buf.toString();
          }
          return str;
        } else {  
          buf.write(c);
        }
      }
    } catch (EOFException e) {
      // end of data, return what was read so far
    } catch (IOException e) {
      // read error, passed on so that a cut line is not taken for a whole one
      throw e;
    }

    try {
      str = buf.toString("US-ASCII");
    } catch (UnsupportedEncodingException e) {
      str = buf.toString();
    }

    // A last line without LF is still returned, while an empty line ending in LF gives "" rather
    // than null, so a blank line can be told apart from end of data.
    return (str.length() > 0) ? str : null;
  }
}
