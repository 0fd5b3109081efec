/*
 * Custom view that draws a blue circle of radius 10 centred at the public fields x and y, which
 * both start at 20. Changes to them show when the view next draws, e.g. after invalidate().
 */
package com.landicorp.test;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class MyView extends View {
	   Paint paint = null ;  
	   public float x=20;
	   public float y=20;
	   public MyView(Context context) {  
	        super(context);  
	        paint = new Paint();
	        paint.setColor(Color.BLUE);
	    }  
	     
	 @Override  
	    protected void onDraw(Canvas canvas) {  
	        super.onDraw(canvas);  
	        canvas.drawCircle(x, y, 10, paint);  
	    }  
}
