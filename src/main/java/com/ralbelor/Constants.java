package com.ralbelor;

import android.net.Uri;

/**
 * Values shared across the app that are not resources.
 */
public class Constants {

    /**
     * Customer lookup: GET on this URL plus "/" + the customer id answers {"url": "<customer base url>"}.
     * Customer ids of the form IPv4:port skip the lookup (see SynchronizeTask.setCustomerUrl).
     */
    public static final Uri CUSTOMER_ID_URL = Uri.parse("https://health.example/api/customers");

    /**
     * Date and time as the server and the food diary exchange them.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
}
