package com.talnoro.tools.tests;

/** Jobs 7 and 14 to 17: the data-model tooling, through the diagram. */
public class DataModelTest {
}
