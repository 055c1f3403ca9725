/*
 * Holds one list row built from a JSON row in the reply. Seven strings are read back by position
 * through GET_STR1 to GET_STR7, with an ad flag and a flag recording whether the row's ad has
 * loaded.
 */
package com.elvovik.lh;

import android.util.Log;

public class list_cell {
	
	String STR1;
	String STR2;
	String STR3;
	String STR4;
	String STR5;
	String STR6;
    String STR7;
    boolean isAd;
    boolean adLoaded;
	
	public list_cell(String str1,String str2,String str3,String str4,String str5,String str6,String str7,String isad){
		STR1=str1;
		STR2=str2;
		STR3=str3;
		STR4=str4;
		STR5=str5;
		STR6=str6;
        STR7=str7;
        // Only the exact string "Y" marks an ad row; a missing column arrives as "" and gives
        // false.
        if(isad.equals("Y")){
            isAd=true;
        }
        else{
            isAd=false;
        }
        adLoaded=false;
	}
    public boolean isloadedAd(){
        return adLoaded;
    }
    public void set_loaded_ad(){
        Log.e("ads","adLoaded true");
        adLoaded=true;
    }
    /**
     * Removes the HTML entity "&nbsp;" as literal text.
     */
    public String replace_str(String s){
        s=s.replace("&nbsp;","");
        return s;
    }

    public boolean GET_TYPE(){return isAd;}
	public String GET_STR1(){return STR1;}
	public String GET_STR2(){return STR2;}
	public String GET_STR3(){return STR3;}
	public String GET_STR4(){return STR4;}
	public String GET_STR5(){return STR5;}
	public String GET_STR6(){return STR6;}
    public String GET_STR7(){return STR7;}
}
