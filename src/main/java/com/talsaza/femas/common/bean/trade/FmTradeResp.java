/*
 * Plain bean for a trade reply: request and function ids, an error id, code and message, a data
 * string, and two separate last-packet markers, each with a getter and setter.
 */
package com.talsaza.femas.common.bean.trade;

import com.alibaba.fastjson.annotation.JSONField;
import com.talsaza.femas.common.bean.IFmBeanData;

public class FmTradeResp extends IFmBeanData {

    /**
     * fastjson maps the JSON key IsLast here, while the key is_last fills the other field; the two
     * are independent and neither getter falls back to the other.
     */
    @JSONField(name = "IsLast")
    private int IsLast; //是否有后续被请求响应的报文进行中
    private String data;
    private int is_last; //是否有后续被请求响应的报文进行中
    private int request_id;
    private int func_id;
    private int error_id;
    private String errorCode;
    private String error_msg;

    /**
     * The no-argument constructor lets JSON mappers instantiate the bean before filling it.
     */
    public FmTradeResp() {
    }

    public String getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public int getError_id() {
        return error_id;
    }

    public String getError_msg() {
        return error_msg;
    }

    public int getFunc_id() {
        return func_id;
    }

    public int getIsLast() {
        return IsLast;
    }

    public int getIs_last() {
        return is_last;
    }

    public int getRequest_id() {
        return request_id;
    }

    public void setData(String data) {
        this.data = data;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setError_id(int error_id) {
        this.error_id = error_id;
    }

    public void setError_msg(String error_msg) {
        this.error_msg = error_msg;
    }

    public void setFunc_id(int func_id) {
        this.func_id = func_id;
    }

    public void setIsLast(int isLast) {
        IsLast = isLast;
    }

    public void setIs_last(int is_last) {
        this.is_last = is_last;
    }

    public void setRequest_id(int request_id) {
        this.request_id = request_id;
    }
}
