package com.zenrilix.ctm.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Clase modelo de un banner.
 */
public class Banner implements Serializable {
    /**
     * URL del banner
     */
    private String url;

    /**
     * Tipo de destino.
     */
    private String type;

    /**
     * Fecha de publicación del banner
     */
    private String publishDate;

    /**
     * Tiempo de visualización
     */
    private String visibleTime;

    /**
     * Destino
     */
    private String link;

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type
     *            the type to set
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the publishDate
     */
    public String getPublishDate() {
        return publishDate;
    }

    /**
     * @param publishDate
     *            the publishDate to set
     */
    public void setPublishDate(String publishDate) {
        this.publishDate = publishDate;
    }

    /**
     * @return the visibleTime
     */
    public String getVisibleTime() {
        return visibleTime;
    }

    /**
     * @param visibleTime
     *            the visibleTime to set
     */
    public void setVisibleTime(String visibleTime) {
        this.visibleTime = visibleTime;
    }

    /**
     * @param link
     *            the link to set
     */
    public void setLink(String link) {
        this.link = link;
    }

    /**
     * @return the link
     */
    public String getLink() {
        return this.link;
    }

    /**
     * Fields are written in a fixed order that readObject must follow: url, type, publishDate,
     * link. writeUTF throws on a null field, so all four must be set.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeUTF(this.url);
        oos.writeUTF(this.type);
        oos.writeUTF(this.publishDate);
        oos.writeUTF(this.link);
    }

    /**
     * Reads back in the same order writeObject used. visibleTime is not in the stream and stays
     * null after reading.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        this.url = ois.readUTF();
        this.type = ois.readUTF();
        this.publishDate = ois.readUTF();
        this.link = ois.readUTF();
    }
}
