/* Stand-in for the app's API server (not available): coupons, tasks and feedback. */
package stubserver;

import java.util.ArrayList;
import java.util.List;

import stubserver.Req.ApiError;
import stubserver.State.Coupon;
import stubserver.State.Task;
import stubserver.State.TaskDef;

/** Coupons (won by checking in where an offer is), tasks (progress follows the user's events), feedback. */
final class Misc {
    private final State st;

    Misc(State st) {
        this.st = st;
    }

    void register(Dispatcher d) {
        d.on("apioffer/active", r -> coupons(r, 1));
        d.on("apioffer/closed", r -> coupons(r, 2));
        d.on("apiusertasks/get_active", r -> tasks(r, false));
        d.on("apiusertasks/get_completed", r -> tasks(r, true));
        d.on("apiusertasks/set_hidden", r -> task(r).hidden = true);
        d.on("apiusertasks/unset_hidden", r -> task(r).hidden = false);
        d.on("apiusertasks/want_new_task", this::newTask);
        d.on("apiplace/feedbackforms", r -> {
            st.feedback.add(r.user.id + ": " + r.need("params"));
            r.msg = "Thank you for your feedback!";
        });
    }

    private void coupons(Req r, int status) {
        List<Coupon> found = new ArrayList<>();
        for (Coupon c : st.coupons.values()) {
            if (c.user == r.user.id && c.status == status) {
                found.add(c);
            }
        }
        r.list("coupons", found.size());
        for (Coupon c : r.page(found)) {
            Render.coupon(r, c);
        }
        r.out.close();
    }

    private Task task(Req r) throws ApiError {
        Task t = st.tasks.get(r.l("task_id", -1));
        if (t == null || t.user != r.user.id) {
            throw new ApiError(14, "No such task");
        }
        return t;
    }

    private List<Task> mine(Req r, boolean done) {
        List<Task> found = new ArrayList<>();
        for (Task t : st.tasks.values()) {
            if (t.user == r.user.id && t.done == 0 && st.progress(t) >= 100) {
                t.done = State.now();
            }
            if (t.user == r.user.id && (t.done != 0) == done && (done || !t.hidden)) {
                found.add(t);
            }
        }
        return found;
    }

    private void tasks(Req r, boolean done) {
        List<Task> found = mine(r, done);
        r.out.leaf("active_tasks_count", mine(r, false).size()).leaf("completed_tasks_count", mine(r, true).size());
        r.list("tasks", found.size());
        for (Task t : r.page(found)) {
            Render.task(r, t);
        }
        r.out.close();
    }

    private void newTask(Req r) throws ApiError {
        for (TaskDef d : st.taskDefs.values()) {
            boolean taken = false;
            for (Task t : st.tasks.values()) {
                taken |= t.user == r.user.id && t.def == d.id;
            }
            if (!taken) {
                Task t = st.addTask(r.user, d);
                st.note(r.user, State.COUNT_TASKS, "New task: " + d.title, "task", t.id);
                r.out.leaf("tasks_count", mine(r, false).size());
                return;
            }
        }
        throw new ApiError(19, "There are no new tasks for you right now");
    }
}
