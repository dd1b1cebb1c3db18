package com.apptimize;

import java.util.List;

import org.json.JSONObject;

public class VariantAdapter extends BaseVariantListener implements VariantListener {
    final VariantManager variantManager;

    public VariantAdapter(VariantManager variantManager) {
        super(variantManager);
        this.variantManager = variantManager;
    }

    @Override
    public void onKeyValue(String key, String value) {
        VariantManager.putValue(this.variantManager, super.state, key, value);
    }

    @Override
    public void onRemove(String key) {
        VariantManager.removeValue(this.variantManager, super.state, key);
    }

    @Override
    public void onItems(List<Flags> flags) {
        VariantManager.addFlags(this.variantManager, super.state, flags);
    }

    @Override
    public void onJsonItems(List<JSONObject> flags) {
        VariantManager.addItems(this.variantManager, super.state, flags);
    }
}
