package com.ebay.configuration.console;

import com.ebay.kernel.util.RequestUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * User message place holder of the console page: tells the user which client address the
 * console sees, the address that read and write permission are checked against.
 */
public final class UserMessagePlaceHolder implements PlaceHolder
{
    private static final UserMessagePlaceHolder s_instance = new UserMessagePlaceHolder();

    private UserMessagePlaceHolder()
    {
    }

    public static UserMessagePlaceHolder getInstance()
    {
        return s_instance;
    }

    public String getContent(HttpServletRequest request)
    {
        String addr = RequestUtil.getRemoteAddr(request);
        // Without a client address there is no message at all.
        if (addr == null)
        {
            return null;
        }
        return "Connected from " + addr;
    }
}
