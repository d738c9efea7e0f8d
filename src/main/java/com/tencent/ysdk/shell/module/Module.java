package com.tencent.ysdk.shell.module;

import com.tencent.ysdk.shell.libware.file.Logger;

/**
 * A part of the SDK that ModuleManager creates by name, inits once and self-checks.
 */
public abstract class Module {
    protected String name = "";

    public String getName() {
        return name;
    }

    public void init() {
        Logger.d("YSDK_MODULE", "init module " + name);
    }

    protected abstract void selfCheck();
}
