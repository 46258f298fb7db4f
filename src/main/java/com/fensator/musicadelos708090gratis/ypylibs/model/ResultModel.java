package com.fensator.musicadelos708090gratis.ypylibs.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * One answer of the content server, or of a bundled list file:
 * {"status":200,"msg":"","datas":[...]}. Any other status is an error described by msg.
 */
public class ResultModel<T> {
    public static final int STATUS_OK = 200;

    @SerializedName("status")
    private int status;
    @SerializedName("msg")
    private String message;
    @SerializedName("datas")
    private ArrayList<T> items;

    public ResultModel(int status, String message, ArrayList<T> items) {
        this.status = status;
        this.message = message;
        this.items = items;
    }

    public static <T> ResultModel<T> success(ArrayList<T> items) {
        return new ResultModel<>(STATUS_OK, "", items);
    }

    public boolean isSuccess() {
        return status == STATUS_OK;
    }

    public ArrayList<T> getItems() {
        return items;
    }

    public String getMessage() {
        return message;
    }
}
