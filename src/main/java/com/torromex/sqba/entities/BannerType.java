package com.torromex.sqba.entities;

/**
 * Kind of banner the app asks the server for; NONE asks for none.
 */
public enum BannerType {
    /**
     * Only value; its name() string is sent as banner_type.
     */
    NONE
}
