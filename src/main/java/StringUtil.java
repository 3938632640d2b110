import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * StringUtil 类是一个静态工具类，提供了一系列用于处理字符串的各种实用方法。
 * 这些方法包括但不限于解码字符串、加密与解密、文本分割、宽度测量、文本换行、时间格式化、日期处理以及URL编码等功能。
 * 类中定义了一个宽度表数组 widths，用于存储不同字符的像素宽度，以便快速查询和操作。
 * 所有方法均为静态（static），无需实例化该类即可调用这些工具方法。
 * 它的主要用途是帮助在游戏或应用程序中进行文本渲染、网络通信参数处理和本地化支持等方面的工作。
 */

public final class StringUtil {
   private static short[] widths = new short[257];
   private static TextFont font;

   //更新全局静态变量 widths 来维护一套字符的宽度表。这套宽度表用于后续的文本绘制和测量。
   private static final void updateWidthTable(TextFont font) {
      //检查传入的 font 是否与当前缓存宽度表所用的 StringUtil.font 不同，只有不同时才会更新宽度表
      if (font != null && StringUtil.font == null || font.getSize() != StringUtil.font.getSize()
              || font.getFace() != StringUtil.font.getFace() || font.getStyle() != StringUtil.font.getStyle()) {
         for(int ch = 0; ch < 256; ++ch) {
           //遍历编码0到255的字符，使用传入的字体 font 计算每个字符的宽度，并将这些宽度存储在 widths 数组中对应的位置。
            widths[ch] = (short)font.charWidth((char)ch);
         }

          //明确地为Unicode汉字 '汉' 设置宽度。这是因为汉字属于双字节字符，不在ASCII范围之内，需要单独处理。
         widths[256] = (short)font.charWidth('汉');
         //将当前使用的字体 font 保存起来，以便于下次检查时能够判断是否需要再次更新宽度表。
         StringUtil.font = font;
      }
   }

   //解码字符数组
   //将编码过的字符数组转换成加密前的字符串。
   public static String decodeChars(int[] codes) {
      char[] chars = new char[codes.length];

      for(int i = 0; i < codes.length; ++i) {
         chars[i] = (char)(~codes[i] - i);
      }

      return new String(chars);
   }

   /**
    * XOR解密函数
    * 对传入的字节数组 data 进行异或解密。
    * @param data 加密后的字节数组
    * @return 解密成功返回true，否则返回false
    */
   public static boolean xorDecrypt(byte[] data) {
      byte[] keyBytes = new byte[4];
      int length = data.length;
      char marker = (char)data[length - 12];
      byte keyOrder = data[length - 11];
      int dataLength = ((data[length - 8] & 255) << 24) + ((data[length - 7] & 255) << 16) + ((data[length - 6] & 255) << 8) + (data[length - 5] & 255);

      //提取密钥片段存储到keyBytes数组
      for(int i = 0; i < 4; ++i) {
         keyBytes[i] = data[length - 4 + i];
      }

      if (marker != 33) {
         return false;
      } else {
         //构建异或密钥
         byte[] key = new byte[4];
         key[0] = keyBytes[keyOrder & 3];
         key[1] = keyBytes[keyOrder >> 2 & 3];
         key[2] = keyBytes[keyOrder >> 4 & 3];
         key[3] = keyBytes[keyOrder >> 6 & 3];

         //开始执行异或解密
         int pos = 0;

         int limit;
         //每次循环处理4个字节的数据
         for(limit = dataLength - 4; pos < limit; pos += 4) {
            data[pos] ^= key[0];
            data[pos + 1] ^= key[1];
            data[pos + 2] ^= key[2];
            data[pos + 3] ^= key[3];
         }

         if (pos < dataLength) {
            data[pos] ^= key[0];
         }

         if (++pos < dataLength) {
            data[pos] ^= key[1];
         }

         if (++pos < dataLength) {
            data[pos] ^= key[2];
         }

         if (++pos < dataLength) {
            data[pos] ^= key[3];
         }

          length = data.length;
          //最后一个循环将解密后的数据的最后12个字节清零
          for(limit = length - 12; limit < length; ++limit) {
              data[limit] = 0;
          }

         return true;
      }
   }

   public static String encodeToken(String highHex, String lowHex, String keyHex, String suffix) {
      int[] block = new int[2];
      int[] result = new int[2];
      int[] key = new int[4];
      block[0] = (int)Long.parseLong(highHex, 16);
      block[1] = (int)Long.parseLong(lowHex, 16);
      key[0] = (int)Long.parseLong(keyHex, 16);
      int keyPart = key[0];
      key[3] = keyPart;
      key[2] = keyPart;
      key[1] = keyPart;
      int rounds = 16;
      int v0 = block[0];
      int v1 = block[1];
      int k0 = key[0];
      int k1 = key[1];
      int k2 = key[2];
      int k3 = key[3];
      int sum = -478700656;

      //TEA 解密轮函数
      for(int round = 0; round < rounds; ++round) {
         v1 -= (v0 << 4) + k2 ^ v0 + sum ^ (v0 >>> 5) + k3;
         v0 -= (v1 << 4) + k0 ^ v1 + sum ^ (v1 >>> 5) + k1;
         sum -= -1640531527;
      }

      result[0] = v0;
      result[1] = v1;
      String firstHex = Integer.toHexString(result[0]);
      String secondHex = Integer.toHexString(result[1]);
      int padding = 8 - firstHex.length();

      int power = 1;

      //左侧补0到8位
      for(int i = 0; i < padding; ++i) {
         power *= 10;
      }

      String first = String.valueOf(power).substring(1) + firstHex;
      padding = 8 - secondHex.length();
      power = 1;

      for(int i = 0; i < padding; ++i) {
         power *= 10;
      }

      String second = String.valueOf(power).substring(1) + secondHex;
      return new StringBuffer(String.valueOf(first)).append(second).append(suffix).toString();
   }

   public static String[] splitString(String text, String separator) {
      if (text == null) {
         return null;
      } else {
         Vector parts = new Vector();

         while(true) {
            int index;
            if ((index = text.indexOf(separator)) != -1) {
               parts.addElement(text.substring(0, index));
               text = text.substring(index + separator.length(), text.length());
            } else {
                if (text != null && !text.equals("")) {
                    parts.addElement(text);
                }

               String[] result = new String[parts.size()];
               parts.copyInto(result);
               return result;
            }
         }
      }
   }

   public static final int measureWidth(String text, TextFont font) {
      updateWidthTable(font);
      int length = text.length();
      int width = 0;

      for(int i = 0; i < length; ++i) {
         char ch;
         if ((ch = text.charAt(i)) < 256) {
            width += widths[ch];
         } else {
            width += widths[256];
         }
      }

      return width;
   }

   // 文本换行函数
   public static final String[] wrapText(String text, TextFont font, int maxWidth) {
      if (text == null) {
         //如果输入text为null，函数直接返回一个只包含空字符串的数组。
         return new String[]{""};
      } else {
         //调用updateWidthTable方法来更新字符宽度表。
         updateWidthTable(font);
         int lineWidth = 0; // 累计当前行的宽度
         int breakWidth = 0; // 累计可以换行的点的宽度
         int index = 0; // 当前字符索引
         int breakPos = -1; // 可以换行的位置
         char ch = 0; // 当前字符

         // 创建一个Vector用于存储结果
         Vector lines = new Vector();

          // 主循环，遍历整个text字符串
          while(text.length() > 0) {
              char prev = ch; // 之前的字符
              //将字符串text的字符逐个处理
              switch(ch = text.charAt(index++)) {
                  case '\n':
                      if (prev != '\r') {
                          if (index > 0) {
                              // 如果当前行不为空，则将该行添加到vector中并清空缓冲区
                              lines.addElement(text.substring(0, index - 1));
                              text = text.substring(index); // 更新text为剩余的字符串
                              index = 0; // 重置索引
                          }

                          breakPos = -1; // 重置可以换行的点
                          lineWidth = 0; // 重置当前行宽度
                      } else {
                          text = text.substring(index); // drop the LF of a CRLF
                          index = 0;
                      }
                      break;
                  case '\r':
                     if (index > 0) {
                        lines.addElement(text.substring(0, index - 1));
                        text = text.substring(index);
                        index = 0;
                     }

                     breakPos = -1;
                     lineWidth = 0;
                     break;
                  default:
                     short charWidth;
                     if (ch < 256) {
                        charWidth = widths[ch];
                     } else {
                        charWidth = widths[widths.length - 1];
                     }

                     if ((ch <= 47 || ch >= 58) && (ch <= 64 || ch >= 91) && (ch <= 96 || ch >= 123)) {
                        breakPos = -1;
                        breakWidth = 0;
                     } else if (breakPos < 0) {
                        breakPos = index - 1;
                        breakWidth = lineWidth + charWidth;
                     }

                     // index > 1: a row keeps at least one char, even one wider than the row
                     if ((lineWidth += charWidth) >= maxWidth && index > 1) {
                        if (breakPos > 0 && breakWidth > 0) {
                           index = 0;
                           lineWidth = 0; // the word is measured again from index 0
                           breakWidth = 0;
                           lines.addElement(text.substring(0, breakPos));
                           text = text.substring(breakPos);
                        } else {
                           lineWidth = 0;
                           --index;
                           lines.addElement(text.substring(0, index));
                           text = text.substring(index);
                           index = 0;
                        }

                        breakPos = -1;
                     } else if (index >= text.length()) {
                        lines.addElement(text); // 将剩余的字符串添加到vector中
                        String[] result = new String[lines.size()];
                        lines.copyInto(result);
                        return result;
                     }
               }
            }

            lines.addElement(text);
            String[] result = new String[lines.size()];
            lines.copyInto(result);
            return result;
         }
      }


    /**
     * 接收一个整型参数 seconds，代表时间长度（以秒为单位）。
     * @param seconds 时间长度（秒）
     * @return 格式化后的时间字符串（分:秒）
     */
   //将时间转换成时间格式，并返回时间格式的字符串。
   public static String formatDuration(int seconds) {
      if (seconds < 0) {
         seconds = 0;
      }

      int minutes = seconds / 60 % 60 + 100;
      int secs = seconds % 60 + 100;
      String result = new StringBuffer(String.valueOf(String.valueOf(minutes).substring(1))).append(":")
              .append(String.valueOf(secs).substring(1)).toString();
      return result;
   }

   public static String currentTimeString(boolean twentyFourHour) {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeZone(TimeZone.getDefault());
      return formatClock(calendar, twentyFourHour);
   }

   private static String formatClock(Calendar calendar, boolean twentyFourHour) {
      String result;
      int hour;
      int minute;
      int amPm;
      if (twentyFourHour) {
         if ((hour = calendar.get(11)) < 10) {
            result = "0";
         } else {
            result = "";
         }

         if ((minute = calendar.get(12)) < 10) {
            result = result + hour + ":0" + minute;
         } else {
            result = result + hour + ":" + minute;
         }
      } else {
         if ((hour = calendar.get(10)) < 10) {
            result = "0";
         } else {
            result = "";
         }

         if ((minute = calendar.get(12)) < 10) {
            result = result + hour + ":0" + minute;
         } else {
            result = result + hour + ":" + minute;
         }

         amPm = calendar.get(9);
         result = amPm == 0 ? result + "AM" : result + "PM";
      }

      return result;
   }

   public static String timeFromMillis(int millis, boolean twentyFourHour) {
      Calendar calendar;
      (calendar = Calendar.getInstance()).setTimeZone(TimeZone.getDefault());
      calendar.setTime(new Date((long)millis));
      return formatClock(calendar, twentyFourHour);
   }

   // 时间显示为 月<分隔符>日<分隔符>年(星期)
   public static String currentDateString(String separator, boolean withWeekday) {
      Calendar calendar;
      (calendar = Calendar.getInstance()).setTimeZone(TimeZone.getDefault());
      int value;
      String month = String.valueOf(calendar.get(2) + 1);
      String day = String.valueOf(calendar.get(5));
      String year = String.valueOf(calendar.get(1));

      if ((value = Integer.parseInt(month)) < 10) {
         month = "0" + value;
      }

      if ((value = Integer.parseInt(day)) < 10) {
         day = "0" + value;
      }

      month += separator + day + separator + year;

      // 星期几：0为星期日，1到6为星期一到星期六
      value = calendar.get(7)-1;
      if (withWeekday) {
         month = month + "(" + value + ")";
      }
      return month;
   }

   public static String urlEncode(String text) {
      if (text == null) {
         return null;
      } else {
         StringBuffer buffer = new StringBuffer();

         for(int i = 0; i < text.length(); ++i) {
            switch(text.charAt(i)) {
            case '\u0000':
            case ' ':
               buffer.append("%20");
               break;
            case '!':
               buffer.append("%21");
               break;
            case '#':
               buffer.append("%23");
               break;
            case '%':
               buffer.append("%25");
               break;
            case '&':
               buffer.append("%26");
               break;
            case '\'':
               buffer.append("%27");
               break;
            case '+':
               buffer.append("%2b");
               break;
            case '-':
               buffer.append("%2D");
               break;
            case '.':
               buffer.append("%2E");
               break;
            case '/':
               buffer.append("%2F");
               break;
            case ':':
               buffer.append("%3A");
               break;
            case ';':
               buffer.append("%3B");
               break;
            case '<':
               buffer.append("%3c");
               break;
            case '=':
               buffer.append("%3d");
               break;
            case '>':
               buffer.append("%3e");
               break;
            case '?':
               buffer.append("%3F");
               break;
            case '[':
               buffer.append("%5b");
               break;
            case '\\':
               buffer.append("%5c");
               break;
            case ']':
               buffer.append("%5d");
               break;
            case '^':
               buffer.append("%5e");
               break;
            case '{':
               buffer.append("%7b");
               break;
            case '}':
               buffer.append("%7d");
               break;
            case '~':
               buffer.append("%7E");
               break;
            default:
               char ch;
               if ((ch = text.charAt(i)) < 128) {
                  buffer.append(ch);
               } else if (ch > 127 && ch < 2048) {
                  buffer.append('%');
                  buffer.append(Integer.toHexString((ch >> 6 | 192) + 256).substring(1));
                  buffer.append('%');
                  buffer.append(Integer.toHexString((ch & 63 | 128) + 256).substring(1));
               } else if (ch > 2047 && ch < 65536) {
                  buffer.append('%');
                  buffer.append(Integer.toHexString((ch >> 12 | 224) + 256).substring(1));
                  buffer.append('%');
                  buffer.append(Integer.toHexString((ch >> 6 & 63 | 128) + 256).substring(1));
                  buffer.append('%');
                  buffer.append(Integer.toHexString((ch & 63 | 128) + 256).substring(1));
               }
            }
         }

         return buffer.toString();
      }
   }

    /**
     * 逐个检查字符串 text 中的字符，只保留编码大于0且小于0x9FA5的字符（'/' 除外，名字不能成为路径），
     * 其余字符替换为空格。
     * @param text 需要清理的字符串
     * @return 清理后的字符串
     */
   public static String sanitize(String text) {
      StringBuffer buffer = new StringBuffer();
      int length = text.length();

      for(int i = 0; i < length; ++i) {
         char ch;
         if ((ch = text.charAt(i)) > 0 && ch < 40869 && ch != '/') {
            buffer.append(ch);
         } else {
            buffer.append(' ');
         }
      }

      return buffer.toString();
   }
}
