// Stand-in for the platform's internationalisation service: this system has Chinese and English enabled.
package kd.bos.inte.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;

public class InteService implements IInteService {

    @Override
    public List<EnabledLang> getEnabledLang() {
        return Arrays.asList(new EnabledLang("zh_CN"), new EnabledLang("en_US"));
    }
}
