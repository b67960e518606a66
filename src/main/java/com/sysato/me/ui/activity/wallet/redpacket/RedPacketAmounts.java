/*
 * Abstract source of three money amounts, each supplied by subclasses in fen as a long and
 * converted here to yuan by multiplying by 0.01. The nested RedPacketType enum maps a numeric type
 * code to a packet kind and its title string resource.
 */
package com.sysato.me.ui.activity.wallet.redpacket;

import cn.intracircle.cnt.R;

public abstract class RedPacketAmounts<T extends RedPacketBase> {
    /**
     * Code 2 means SPLIT and every other code falls back to NORMAL, both in fromCode and in the
     * constructor's choice of titleRes.
     */
    public enum RedPacketType {
        NORMAL(1),
        SPLIT(2);

        int code;
        int titleRes;

        public static RedPacketType fromCode(int code) {
            RedPacketType type;

            switch (code) {
                case 2:
                    type = SPLIT;
                    break;
                default:
                    type = NORMAL;
            }

            return type;
        }

        RedPacketType(int code) {
            this.code = code;
            switch (code) {
                case 2:
                    this.titleRes = R.string.activity_title_split_bonus;
                    break;
                default:
                    this.titleRes = R.string.activity_title_normal_bonus;
                    break;
            }
        }

        public int getCode() {
            return code;
        }

        public int getTitleRes() {
            return titleRes;
        }
    }

    public abstract long getAmountFen();
    public abstract long getOpenAmountFen();
    public abstract long getHelperAmountFen();

    public double getAmountYuan() {
        return getAmountFen() * 0.01;
    }

    public double getOpenAmountYuan() {
        return getOpenAmountFen() * 0.01;
    }

    public double getHelperAmountYuan() {
        return getHelperAmountFen() * 0.01;
    }
}
