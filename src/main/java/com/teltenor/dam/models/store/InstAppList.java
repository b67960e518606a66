/*
 * Holds installed apps in a list that starts empty, so callers can add to it without a null check.
 */
package com.teltenor.dam.models.store;

import com.teltenor.dam.models.BaseJsonModel;

import java.util.ArrayList;
import java.util.List;

public class InstAppList extends BaseJsonModel {
    public List<InstApp> data = new ArrayList<InstApp>();
}
