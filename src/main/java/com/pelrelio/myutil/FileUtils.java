/*
 * Copies one file's bytes to another path in 1 KB chunks, creating the target if needed and
 * replacing its content.
 */
package com.pelrelio.myutil;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static void copyFile(String fromPath, String toPath){
        // An empty or null path on either side returns without doing anything.
        if(TextUtils.isEmpty(fromPath) || TextUtils.isEmpty(toPath)){
            return;
        }

        File from=new File(fromPath);
        File to=new File(toPath);
        InputStream inStream=null;
        OutputStream outStream=null;
        try {
            if(!to.exists()) {
                to.createNewFile();
            }
            inStream=new FileInputStream(from);
            // Opened in overwrite mode, so an existing target is truncated before the source is
            // written.
            outStream=new FileOutputStream(to,false);
            byte len[]=new byte[1024];
            int n=0;
            // read returns -1 at end of file, and n may be smaller than the buffer, so only the
            // first n bytes are written.
            while((n=inStream.read(len))!=-1){
                outStream.write(len,0,n);
            }
        }
        catch (Exception e) {
            // Failures are only printed, so the caller gets no signal that the copy failed or was
            // partial.
            e.printStackTrace();
        }
        finally {
            try {
                inStream.close();
                outStream.close();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
