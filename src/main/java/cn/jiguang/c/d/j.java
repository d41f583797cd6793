/*
 * Runnable that captures an owner, context, name, bundle and type, and when run passes the name
 * and bundle to one of the owner's handlers. It picks the handler first by type, then by a static
 * check, then by the owner's g_2 flag.
 */
package cn.jiguang.c.d;

import android.content.Context;
import android.os.Bundle;

final class j implements Runnable
{
  private static final String[] z;
  final i owner;
  private String name;
  private Bundle bundle;
  private Context context;
  private int type;

  public j(i owner, Context context, String name, Bundle bundle, int type)
  {
    this.owner = owner;
    this.name = name;
    this.bundle = bundle;
    this.context = context;
    this.type = type;
  }

  public final void run()
  {
    // Type 1 skips every other check and goes straight to the owner's name-and-bundle handler; any
    // other type falls through to the checks below.
    if (this.type == 1)
    {
      i.access$3900(this.owner, this.name, this.bundle);
      return;
    }
    boolean bool = cn.jiguang.c.b.b.c();
    if (bool)
    {
      i.access$4200(this.owner, this.context, this.name, this.bundle);
      return;
    }
    // Reached only when the check above returns false; if g_2 is also false nothing is dispatched
    // and only a log line with the flag value is written.
    if (this.owner.g_2)
    {
      i.access$3900(this.owner, this.name, this.bundle);
      f.a().a(this.context);
      return;
    }
    cn.jiguang.d.d.i(z[0], z[1] + this.owner.g_2);
  }

  // Decodes the string table; every character is XORed with a five-value key cycle
  static
  {
    String[] strings = new String[2];
    String[] encoded = { "", "" };
    for (int index = 0; index < encoded.length; index++)
    {
      char[] chars = encoded[index].toCharArray();
      int pos = 0;
      do
      {
        int key;
        switch (pos % 5)
        {
        case 0:
          key = 47;
          break;
        case 1:
          key = 100;
          break;
        case 2:
          key = 114;
          break;
        case 3:
          key = 18;
          break;
        default:
          key = 84;
        }
        chars[pos] = (char)(chars[pos] ^ key);
        pos++;
      }
      while (pos < chars.length);
      strings[index] = new String(chars).intern();
    }
    z = strings;
  }
}
