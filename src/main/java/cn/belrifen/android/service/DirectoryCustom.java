/*
 * Lazily created singleton. getInstance is synchronized, so concurrent first calls share one
 * instance.
 */
package cn.belrifen.android.service;

import android.content.Context;

public class DirectoryCustom {
		
	private static  DirectoryCustom custom=null;
	private DirectoryCustom(){
		
	}
	
	public synchronized static DirectoryCustom getInstance(){
		if (custom==null) {
			custom=new DirectoryCustom();
		}
		
		return custom;
	}
	
	public  synchronized void singlPointUpload(Context context){
	}
		
}
