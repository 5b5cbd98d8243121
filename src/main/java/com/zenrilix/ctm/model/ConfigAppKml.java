/*
 * Describes one downloadable map overlay with localized names and descriptions, plus the remote
 * URLs of a map archive and an icon. Local file paths come from the id, so downloadKmlInfo,
 * parseKml, getIconForKmlOption and deleteLocalKmlInfo all reach the same files. When no
 * downloaded copy exists, the icon and archive fall back to bundled raw resources with the same
 * base name. parseKml unpacks the archive, parses its KML entry and saves its images to the local
 * files directory.
 */
package com.zenrilix.ctm.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ekito.simpleKML.Serializer;
import com.ekito.simpleKML.model.Kml;
import com.zenrilix.ctm.utils.Util;
import com.zenrilix.ctm.ws.WebServices;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ConfigAppKml implements Serializable {
    /**
     * The stream layout is set by the custom writeObject and readObject below, not by default
     * field serialization.
     */
    private static final long serialVersionUID = 6128016096756071380L;

    private String id;
    private ArrayList<LanguageName> names = new ArrayList<>();
    private ArrayList<LanguageName> descriptions = new ArrayList<>();
    private String url;
    private String urlIcon;
    private String color = "00000000";
    private Date updateDate;
    private boolean active = false;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public ArrayList<LanguageName> getNames() {
        return names;
    }

    public void setNames(ArrayList<LanguageName> names) {
        this.names = names;
    }

    public ArrayList<LanguageName> getDescriptions() {
        return descriptions;
    }

    public void setDescriptions(ArrayList<LanguageName> descriptions) {
        this.descriptions = descriptions;
    }

    public String getUrlIcon() {
        return urlIcon;
    }

    public void setUrlIcon(String urlIcon) {
        this.urlIcon = urlIcon;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    private String getKmlFileName(final Context ctx) {
        // The id must be set, since it is lowercased here and a null id throws; for example, id
        // "Metro" gives "kml_config_app_metro".
        return "kml_config_app_" + this.getId().toLowerCase();
    }

    public String getKmlFilePath(final Context ctx) {
        String path = Util.getDirOfLocalFiles(ctx) + "/" + this.getKmlFileName(ctx) + ".kml";
        return path;
    }

    public String getIconKmlFileName(final Context ctx) {
        return "kml_icon_config_app_" + this.getId().toLowerCase();
    }

    public String getIconKmlFilePath(final Context ctx) {
        // Takes the last four characters of the icon URL as the extension, e.g. ".../stop.png"
        // gives ".png"; Math.max keeps URLs shorter than four characters from failing and returns
        // them whole.
        String extension = this.getUrlIcon().substring(Math.max(0, this.getUrlIcon().length() - 4));
        String path = Util.getDirOfLocalFiles(ctx) + "/" + this.getIconKmlFileName(ctx) + extension;
        return path;
    }

    public Bitmap getIconForKmlOption(Context ctx) {
        File f = new File(this.getIconKmlFilePath(ctx));
        Bitmap icon = null;
        try {
            // Without a local copy, the bundled raw resource named like the icon is first copied
            // out to the local path.
            if (!f.exists()) {
                int id = ctx.getResources().getIdentifier(this.getIconKmlFileName(ctx), "raw", ctx.getPackageName());
                InputStream ins = ctx.getResources().openRawResource(id);
                Util.saveInputStreamToFilePath(ins, this.getIconKmlFilePath(ctx));
            }
            // Any failure, including a missing resource, is caught below and the method returns
            // null.
            icon = BitmapFactory.decodeFile(this.getIconKmlFilePath(ctx));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return icon;
    }

    public void downloadKmlInfo(final Context ctx) {
        // The archive is downloaded first and then the icon, each to the same paths that parseKml
        // and getIconForKmlOption read.
        WebServices.DownloadFromUrl(this.getUrl(), this.getKmlFilePath(ctx));
        WebServices.DownloadFromUrl(this.getUrlIcon(), this.getIconKmlFilePath(ctx));
    }

    public void deleteLocalKmlInfo(final Context ctx) {
        File kmlFile = new File(this.getKmlFilePath(ctx));
        File kmlIconFile = new File(this.getIconKmlFilePath(ctx));

        // Return values are ignored, so deleting files that were never downloaded is harmless.
        kmlFile.delete();
        kmlIconFile.delete();
    }

    public Kml parseKml(final Context ctx) {
        Kml kml = null;
        File f = new File(this.getKmlFilePath(ctx));
        try {
            if (!f.exists()) {
                int id = ctx.getResources().getIdentifier(this.getKmlFileName(ctx), "raw", ctx.getPackageName());
                // getIdentifier returns 0 when no resource matches; the file then stays missing,
                // ZipFile throws, and the method returns null.
                if(id > 0) {
                    InputStream ins = ctx.getResources().openRawResource(id);
                    Util.saveInputStreamToFilePath(ins, this.getKmlFilePath(ctx));
                }
            }
            // The local .kml file is opened as a zip archive rather than as plain KML text.
            ZipFile zip = new ZipFile(f, ZipFile.OPEN_READ);

            // The archive holds the KML document plus the images it references
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry zipEntry = entries.nextElement();
                // Any entry whose name contains ".kml" is parsed; if there are several, the last
                // one read is the result.
                if (zipEntry.getName().contains(".kml")) {
                    Log.d("CRTM", "parsing started");
                    Serializer kmlSerializer = new Serializer();
                    kml = kmlSerializer.read(zip.getInputStream(zipEntry));
                    Log.d("CRTM", "parsing done");
                }  else if(zipEntry.getName().contains(".png") || zipEntry.getName().contains(".PNG")
                    || zipEntry.getName().contains(".jpg") || zipEntry.getName().contains(".JPG")
                    || zipEntry.getName().contains(".jpeg") || zipEntry.getName().contains(".JPEG")
                    || zipEntry.getName().contains(".gif") || zipEntry.getName().contains(".GIF")) {

                    String fileName = zipEntry.getName();
                    // Drops folder prefixes, e.g. "images/bus.png" becomes "bus.png", so all
                    // images land flat in the local files directory and images with the same name
                    // overwrite each other.
                    if(fileName.contains("/")) {
                        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
                    }
                    String iconFilePath = Util.getDirOfLocalFiles(ctx) + "/" + fileName;
                    Util.saveInputStreamToFilePath(zip.getInputStream(zipEntry), iconFilePath);
                }
            }
            zip.close();
        } catch (Exception e) {
            // Errors are swallowed, so callers get whatever was parsed before the failure, or
            // null.
            e.printStackTrace();
        }
        return kml;
    }

    /**
     * Fields must stay in the same order as in readObject; writeUTF throws on null, so id, url,
     * urlIcon and color must be set before serializing.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeUTF(this.id);
        oos.writeObject(this.names);
        oos.writeObject(this.descriptions);
        oos.writeUTF(this.url);
        oos.writeUTF(this.urlIcon);
        oos.writeUTF(this.color);
        oos.writeObject(this.updateDate);
        oos.writeBoolean(this.active);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        this.id = ois.readUTF();
        this.names = (ArrayList<LanguageName>) ois.readObject();
        this.descriptions = (ArrayList<LanguageName>) ois.readObject();
        this.url = ois.readUTF();
        this.urlIcon = ois.readUTF();
        this.color = ois.readUTF();
        this.updateDate = (Date) ois.readObject();
        this.active = ois.readBoolean();
    }
}
