/*
 * A branch of the request parameter tree: a named element whose children, leaves or nested groups,
 * are kept in insertion order and written to a Parcel recursively.
 */
package ru.gartador.request;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;

/**
 * A group parameter: an element whose children are parameters, kept in insertion order.
 */
public class ParametersGroup extends Parameter {

  /** Child parameters. */
  LinkedList<Parameter> children = new LinkedList<Parameter>();

  public LinkedList<Parameter> getChildren() {
    return children;
  }

  public void addParameter(final Parameter p) {
    children.add(p);
  }

  public void addSimpleParameter(final String name, final String value) {
    final ParameterValue pv = new ParameterValue();
    pv.name = name;
    pv.value = value;
    children.add(pv);
  }

  @Override
  public void writeToParcel(final Parcel dest, final int flags) {
    dest.writeString(name);
    // The count is written first so createFromParcel knows how many children to read;
    // writeParcelable also records each child's class, so leaves and groups come back as the right
    // type.
    dest.writeInt(children.size());
    for (Parameter p : children) {
      dest.writeParcelable(p, flags);
    }
  }

  public static final Parcelable.Creator<ParametersGroup> CREATOR = new Parcelable.Creator<ParametersGroup>() {
    @Override
    public ParametersGroup createFromParcel(final Parcel source) {
      final ParametersGroup result = new ParametersGroup();
      result.name = source.readString();
      final ClassLoader cl = Parameter.class.getClassLoader();
      // Counts down from the stored size, so a count of 0 leaves the children list empty.
      for (int i = source.readInt(); i > 0; i--) {
        result.children.add((Parameter) source.readParcelable(cl));
      }
      return result;
    }

    @Override
    public ParametersGroup[] newArray(final int size) {
      return new ParametersGroup[size];
    }
  };

}
