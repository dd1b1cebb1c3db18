package com.apptimize;

public class IntegerKeyConverter implements Converter<Integer, Model> {
    @Override
    public Model wrap(Integer num) {
        return new Model(null, num);
    }

    @Override
    public Integer unwrap(Model model) {
        return model.getValue();
    }

    @Override
    public Class<Integer> getKeyClass() {
        return Integer.class;
    }

    @Override
    public Class<Model> getValueClass() {
        return Model.class;
    }
}
