// Stand-in for the AdFit SDK's ParamEncoder: key=value pairs joined with &, values as given.
package com.kakao.adfit.common.util;

import java.util.Map;

public class ParamEncoder {
    public static String encode(Map<String, Object> params) {
        StringBuilder out = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (out.length() > 0)
                    out.append('&');
                out.append(param.getKey()).append('=').append(param.getValue());
            }
        }
        return out.toString();
    }
}
