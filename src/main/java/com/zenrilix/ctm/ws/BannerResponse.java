/*
 * Holds the banner list and max value that BannerHandler fills, writes itself with custom Java
 * serialization, and can drop banners whose publish date has not arrived yet.
 */
package com.zenrilix.ctm.ws;

import com.zenrilix.ctm.model.Banner;
import com.zenrilix.ctm.utils.Util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BannerResponse implements Serializable{
	private List<Banner> banners;
    private String max;
    
	/**
	 * Writes the count, then each banner in list order; max is not written, so after reading back
	 * it stays null.
	 */
	private void writeObject(java.io.ObjectOutputStream oos) throws IOException{
		oos.writeInt(this.banners.size());
		for(int i = 0; i < banners.size();i++){
			oos.writeObject(banners.get(i));
        }
	}
	
	/**
	 * Read implementado para hacer deserializable la clase
	 * @param ois
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(java.io.ObjectInputStream ois) throws IOException, ClassNotFoundException{
		// Reads the count first, then exactly that many banners, in the order writeObject wrote
		// them.
		int size = ois.readInt();
		this.banners = new ArrayList<Banner>();
		while(banners.size() < size){
			Banner b = (Banner)ois.readObject();
			banners.add(b);
		}
	}
	
	
	public List<Banner> getBanners() {
		return banners;
	}
	public void setBanners(List<Banner> banners) {
		this.banners = banners;
	}
	public String getMax() {
		return max;
	}
	public void setMax(String max) {
		this.max = max;
	}
	
	/**
	 * Borra los banner que no han sido activados aún (fecha de publicación futura)
	 */
	public void deleteNotValid(){
		for(int i = 0;i< banners.size();i++){
			Banner b = banners.get(i);
			
			try
			{
				DateFormat df = new SimpleDateFormat(Util.getDateFormatForKmlsAndBanner());
				Date now = new Date();
				Date t = df.parse(b.getPublishDate());
				
				long milliseconds1 = t.getTime();
				long milliseconds2 = now.getTime();
	 
				long diff = milliseconds1 - milliseconds2;
				
				// A positive difference means the publish date is still ahead of now; for example,
				// a date one hour ahead gives 3600000 and the banner is removed.
				if(diff > 0){
					banners.remove(b);
					// Stepping back keeps the element that shifted into index i from being
					// skipped; if a date fails to parse, the error is only printed and the banner
					// stays.
					i--;
				}
	 
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
