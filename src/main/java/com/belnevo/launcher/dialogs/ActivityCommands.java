/*
 * Sends single-bit command codes to MainActivity through explicit intents, one static method per
 * code, each building the same intent and differing only in the integer.
 * FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing MainActivity in the task to the front instead
 * of starting another. Each method catches and ignores AndroidRuntimeException from startActivity,
 * such as the one thrown when a non-activity context starts an activity without
 * FLAG_ACTIVITY_NEW_TASK. A failed launch therefore returns normally with no sign to the caller.
 * No method here sends 64 (0x40), the bit showDialog maps to dismissThanksBuyDialog.
 */
package com.belnevo.launcher.dialogs;

import android.content.Context;
import android.content.Intent;
import android.util.AndroidRuntimeException;

import com.belnevo.launcher.MainActivity;

/**
 * Each method launches MainActivity with action and extra both
 * "com.belnevo.toucher.activity_command" carrying one power-of-two code, the same bits
 * DialogManager.showDialog tests.
 */
public class ActivityCommands {
	
	/**
	 * 1024 is 0x400, which showDialog maps to showGreeterDialog when 0x800 is not also set.
	 */
	public static void sendCommand1024(Context context){
		try{
			Intent i = new Intent(context, MainActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        	    	
		    i.setAction("com.belnevo.toucher.activity_command");
		    i.putExtra("com.belnevo.toucher.activity_command", 1024);
		    context.startActivity(i);
	    } catch (AndroidRuntimeException e){
	    }	
	}
	
	/**
	 * 2048 is 0x800, the first bit showDialog tests, mapped to showLikeRateDialog.
	 */
	public static void sendCommand2048(Context context){
		try{
			Intent i = new Intent(context, MainActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        	    	
		    i.setAction("com.belnevo.toucher.activity_command");
		    i.putExtra("com.belnevo.toucher.activity_command", 2048);
		    context.startActivity(i);
	    } catch (AndroidRuntimeException e){
	    }	
	}
	
	/**
	 * 512 is 0x200, the last bit showDialog tests, mapped to showAaarghDialog.
	 */
	public static void sendCommand512(Context context){
		try{
			Intent i = new Intent(context, MainActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        	    	
		    i.setAction("com.belnevo.toucher.activity_command");
		    i.putExtra("com.belnevo.toucher.activity_command", 512);
		    context.startActivity(i);
	    } catch (AndroidRuntimeException e){
	    }	
	}
	
	/**
	 * 8 is 0x8, mapped by showDialog to showInternetDialog.
	 */
	public static void sendCommand8(Context context){
		try{
			Intent i = new Intent(context, MainActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        	    	
		    i.setAction("com.belnevo.toucher.activity_command");
		    i.putExtra("com.belnevo.toucher.activity_command", 8);
		    context.startActivity(i);
	    } catch (AndroidRuntimeException e){
	    }	
	}
	
	/**
	 * 16 is 0x10, mapped by showDialog to dismissInternetDialog.
	 */
	public static void sendCommand16(Context context){
		try{
			Intent i = new Intent(context, MainActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        	    	
		    i.setAction("com.belnevo.toucher.activity_command");
		    i.putExtra("com.belnevo.toucher.activity_command", 16);
		    context.startActivity(i);
	    } catch (AndroidRuntimeException e){
	    }	
	}
	
	/**
	 * 32 is 0x20, mapped by showDialog to showThanksBuyDialog.
	 */
	public static void sendCommand32(Context context){
		try{
			Intent i = new Intent(context, MainActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        	    	
		    i.setAction("com.belnevo.toucher.activity_command");
		    i.putExtra("com.belnevo.toucher.activity_command", 32);
		    context.startActivity(i);
	    } catch (AndroidRuntimeException e){
	    }	
	}
	
	/**
	 * 128 is 0x80, mapped by showDialog to showThanksDonateDialog.
	 */
	public static void sendCommand128(Context context){
		try{
			Intent i = new Intent(context, MainActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        	    	
		    i.setAction("com.belnevo.toucher.activity_command");
		    i.putExtra("com.belnevo.toucher.activity_command", 128);
		    context.startActivity(i);
	    } catch (AndroidRuntimeException e){
	    }	
	}
	
	/**
	 * 256 is 0x100, mapped by showDialog to showThanksRateDialog.
	 */
	public static void sendCommand256(Context context){
		try{
			Intent i = new Intent(context, MainActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        	    	
		    i.setAction("com.belnevo.toucher.activity_command");
		    i.putExtra("com.belnevo.toucher.activity_command", 256);
		    context.startActivity(i);
	    } catch (AndroidRuntimeException e){
	    }	
	}
	
	/**
	 * 1 is 0x1, mapped by showDialog to showRateDialog with isSetupRate true.
	 */
	public static void sendCommand1(Context context){
		try{
			Intent i = new Intent(context, MainActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        	    	
		    i.setAction("com.belnevo.toucher.activity_command");
		    i.putExtra("com.belnevo.toucher.activity_command", 1);
		    context.startActivity(i);
	    } catch (AndroidRuntimeException e){
	    }	
	}
	
	/**
	 * 2 is 0x2, mapped by showDialog to showRateDialog with isSetupRate false.
	 */
	public static void sendCommand2(Context context){
		try{
			Intent i = new Intent(context, MainActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        	    	
		    i.setAction("com.belnevo.toucher.activity_command");
		    i.putExtra("com.belnevo.toucher.activity_command", 2);
		    context.startActivity(i);
	    } catch (AndroidRuntimeException e){
	    }	
	}
	
	/**
	 * 4 is 0x4, mapped by showDialog to dismissRateDialog.
	 */
	public static void sendCommand4(Context context){
		try{
			Intent i = new Intent(context, MainActivity.class);
		    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		        	    	
		    i.setAction("com.belnevo.toucher.activity_command");
		    i.putExtra("com.belnevo.toucher.activity_command", 4);
		    context.startActivity(i);
	    } catch (AndroidRuntimeException e){
	    }	
	}
}
