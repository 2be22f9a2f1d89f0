/*
 * Background thread that downloads an XML document from a URL, pulls forecast fields out of each
 * item element, and hands the result to a handler on another thread. Field values are collected as
 * text arrives and turned into a WeatherItem when an item element closes; items whose fcstValue is
 * -1 or whose fcstDate is blank are skipped. When parsing ends, fewer than five stored items are
 * reported as ABNORMAL_XML; otherwise END_THREAD_XML is sent with the item array. Any exception,
 * whether from the network or from a number parse, also sends ABNORMAL_XML.
 */
package com.miribex.carryumbrellawidget;

import android.content.Context;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ParsingThread extends Thread {
    private String urlString;
    private WeatherItem[] wItem;
    /**
     * Fixed capacity of the result array; more than 224 stored items overflow it, and the
     * resulting exception is reported as ABNORMAL_XML.
     */
    static final int MAX_ITEMS = 224;
    private CarryUmbrellaWidget.SendMsgHandler mHandler = null;
    private static String beginItem = "item";
    /**
     * Message codes read by the handler: END_THREAD_XML carries the item array in obj, and
     * ABNORMAL_XML carries nothing.
     */
    private static final int END_THREAD_XML = 2;
    private static final int ABNORMAL_XML = 3;

    public ParsingThread(String urlString, Context context, CarryUmbrellaWidget.SendMsgHandler handler, String fcstTime) {
        this.urlString = urlString;
        mHandler = handler;
    }

    public void run() {
        // Slots after the last stored item stay null, so code that reads the array must stop at
        // the first null.
        wItem = new WeatherItem[MAX_ITEMS];
        InputStream in = null;
        try {
            URL url = new URL(urlString);
            // These fields are declared outside the item loop, so when a tag is missing from one
            // item, that item keeps the value from the previous item.
            String baseDate = "", baseTime = "", category = "", fcstDate = "", fcstTime = "", tmp;
            int nx = 0, ny = 0, index = 0;
            float fcstValue = 0;

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            in = url.openStream();
            xpp.setInput(in, "utf-8");

            int eventType = xpp.getEventType();
            while( eventType != XmlPullParser.END_DOCUMENT )
            {
                switch( eventType )
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        tmp = xpp.getName();
                        // Once the first item start tag is seen, this inner loop takes over and
                        // reads every remaining event up to the end of the document, so later
                        // items are handled here too.
                        if (tmp.equalsIgnoreCase(beginItem)) {
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                switch (eventType) {
                                    case XmlPullParser.START_DOCUMENT:
                                        break;

                                    case XmlPullParser.START_TAG:
                                        tmp = xpp.getName();
                                        break;

                                    // Text is matched against tmp, the name of the most recent
                                    // start or end tag, so each value lands in the variable named
                                    // by the element that encloses it.
                                    case XmlPullParser.TEXT:
                                        if (tmp.equalsIgnoreCase("baseDate")) {
                                            baseDate = xpp.getText();
                                        }
                                        if (tmp.equalsIgnoreCase("baseTime")) {
                                            baseTime = xpp.getText();
                                        }

                                        if (tmp.equalsIgnoreCase("category")) {
                                            category = xpp.getText();
                                        }

                                        if (tmp.equalsIgnoreCase("fcstDate")) {
                                            fcstDate = xpp.getText();
                                        }

                                        if (tmp.equalsIgnoreCase("fcstTime")) {
                                            fcstTime = xpp.getText();
                                        }

                                        if (tmp.equalsIgnoreCase("nx")) {
                                            // nx and ny must parse as integers and fcstValue as a
                                            // float; non-numeric text throws and ends the run with
                                            // ABNORMAL_XML.
                                            nx = Integer.parseInt(xpp.getText());
                                        }
                                        if (tmp.equalsIgnoreCase("ny")) {
                                            ny = Integer.parseInt(xpp.getText());
                                        }
                                        if (tmp.equalsIgnoreCase("fcstValue")) {
                                            fcstValue = Float.parseFloat(xpp.getText());
                                        }
                                        break;

                                    case XmlPullParser.END_TAG:
                                        tmp = xpp.getName();
                                        if (tmp.equalsIgnoreCase("item")) {
                                            // An item is stored only if it has a real value and a
                                            // non-blank date; index advances only then, which
                                            // keeps the array packed from slot 0.
                                            if (fcstValue != -1 && fcstDate.trim().length() != 0) {
                                                wItem[index] = new WeatherItem();
                                                wItem[index++].setWeatherItem(baseDate, baseTime, category,
                                                        fcstDate, fcstTime, nx, ny, fcstValue);
                                            }
                                        }
                                        break;
                                }
                                eventType = xpp.next();
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        tmp = xpp.getName();
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        if (index < 5) {
                            Message msg = mHandler.obtainMessage();
                            msg.what = ABNORMAL_XML;
                            mHandler.sendMessage(msg);
                            break;
                        }
                        Message msg = mHandler.obtainMessage();
                        msg.what = END_THREAD_XML;
                        msg.obj = wItem;
                        mHandler.sendMessage(msg);
                        break;
                }
                eventType = xpp.next();
            }
            // For example, 4 stored items send ABNORMAL_XML, while 5 or more send END_THREAD_XML
            // with the array.
            if(index < 5){
                Message msg = mHandler.obtainMessage();
                msg.what = ABNORMAL_XML;
                mHandler.sendMessage(msg);
            }else {
                Message msg = mHandler.obtainMessage();
                msg.what = END_THREAD_XML;
                msg.obj = wItem;
                mHandler.sendMessage(msg);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Failures are reported through the same handler as ABNORMAL_XML, with no payload.
            Message msg = mHandler.obtainMessage();
            msg.what = ABNORMAL_XML;
            mHandler.sendMessage(msg);
            return;
        } finally {
            // The connection's stream is closed after every run, read through or failed.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
