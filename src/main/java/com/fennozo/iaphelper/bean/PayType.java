package com.fennozo.iaphelper.bean;

import java.util.List;

/**
 * What a pending request asked for: a one-time product (BUY) or a subscription (SUB) with the
 * skus it moves to.
 */
public enum PayType {
    BUY,
    SUB;

    private List<String> list;

    public PayType setList(List<String> list) {
        this.list = list;
        return this;
    }
}
