/*
 * Loads the raw theme resource as a String through one lazily created shared instance, which keeps
 * the context passed on the first call to instance and ignores the context of any later call.
 */
package com.lanravo.util;

import android.content.Context;
import android.content.res.Resources;

import com.lanravo.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ThemeManagerUtil
{

    private static ThemeManagerUtil mInstance;
    private Context mContext;

    private ThemeManagerUtil(Context context)
    {
        mContext = context;
    }

    public static ThemeManagerUtil instance(Context context)
    {
        if (mInstance == null)
        {
            mInstance = new ThemeManagerUtil(context);
        }

        return mInstance;
    }

    public String getThemeJsonString() throws IOException
    {
        Resources resources = mContext.getResources();

        InputStream inputStream = resources.openRawResource(R.raw.theme);

        // The buffer length comes from available() and a single read call fills it; toString then
        // decodes the bytes with the platform default charset.
        byte[] buffer = new byte[inputStream.available()];

        inputStream.read(buffer);

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        outputStream.write(buffer);
        outputStream.close();
        inputStream.close();

        return outputStream.toString();
    }
}
