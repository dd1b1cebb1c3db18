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
        VariantManager.access$600(this.variantManager, super.variant, key, value);
    }

    @Override
    public void onRemove(String key) {
        VariantManager.access$700(this.variantManager, super.variant, key);
    }

    @Override
    public void onItems(List<Flags> flags) {
        VariantManager.access$900(this.variantManager, super.variant, flags);
    }

    @Override
    public void onJsonItems(List<JSONObject> flags) {
        VariantManager.access$1000(this.variantManager, super.variant, flags);
    }
}
