// Stand-in for the SmartRefreshLayout library (com.scwang.smartrefresh): what a refresh layout offers its callers.
package com.scwang.smartrefresh.layout.api;

import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

public interface RefreshLayout {

    void setOnRefreshListener(OnRefreshListener listener);

    void finishRefresh();
}
