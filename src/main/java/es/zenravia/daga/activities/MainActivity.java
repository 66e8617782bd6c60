package es.zenravia.daga.activities;

import es.zenravia.daga.activities.base.BaseFlavorMainActivity;

public class MainActivity extends BaseFlavorMainActivity {
}
