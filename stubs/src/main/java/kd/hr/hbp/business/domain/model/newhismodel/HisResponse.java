// Stand-in for the HR base platform's history-model response.
package kd.hr.hbp.business.domain.model.newhismodel;

public class HisResponse<T> {

    private final T data;

    public HisResponse(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }
}
